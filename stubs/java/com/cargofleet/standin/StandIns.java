package com.cargofleet.standin;

/**
 * Starts the backend stand-ins (not real backends) on loopback, each on a free port: the GATS
 * gateway, the TCC REST backend and the activation server (which always refuses). It prints the
 * settings that point the app at them and runs until stopped.
 * <p>
 * Run: {@code java -cp <build classes and dependencies> com.cargofleet.standin.StandIns}
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        GatsGatewayStandIn gats = new GatsGatewayStandIn();
        TccRestStandIn tcc = new TccRestStandIn();
        ActivationStandIn activation = new ActivationStandIn();
        System.out.println("GATS gateway stand-in: config CPARAMS p_ServerName=" + gats.host()
                + " p_ServerPort=" + gats.port());
        System.out.println("TCC REST stand-in: -D" + TccRestStandIn.BASE_URL_PROPERTY + "=" + tcc.baseUrl());
        System.out.println("Activation stand-in (always refuses): -D" + ActivationStandIn.BASE_URL_PROPERTY
                + "=" + activation.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            gats.close();
            tcc.close();
            activation.close();
        }));
        Thread.currentThread().join();
    }
}
