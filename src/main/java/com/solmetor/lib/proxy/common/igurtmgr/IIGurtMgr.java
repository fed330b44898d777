package com.solmetor.lib.proxy.common.igurtmgr;

/**
 * iGurt strap sensor manager ("IGurtMgr"); it is reached through app events.
 */
public interface IIGurtMgr {
}
