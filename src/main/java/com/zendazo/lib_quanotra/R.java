package com.zendazo.lib_quanotra;

public final class R
{
    private R() {}
}
