package com.zendazo.lib_quanotra;

public interface IQuanotraCtrl
{
    boolean canShutdownDevice();

    void requestShutdown();
}
