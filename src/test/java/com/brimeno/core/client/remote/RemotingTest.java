/*
 * Calls portal services through proxies built by Remoting.createService, against the PortalServer
 * started once for the class. It checks both the values that come back and the state Remoting
 * keeps after each call: isDone, the last error message and the JSON result. A data format or API
 * version changed on a Remoting applies to proxies it already built. A call that the server or the
 * network fails returns null or the primitive default instead of throwing.
 */
package com.brimeno.core.client.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brimeno.core.client.io.ProtocolProxyFactory;
import com.brimeno.portal.client.model.vo.ADConf;
import com.brimeno.portal.client.model.vo.AppVersion;
import com.brimeno.portal.client.remote.IADHandler;
import com.brimeno.portal.client.remote.IAPKHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalServer;

/**
 * Remote calls over HTTP POST to the portal replacement at the URL MainApplication sets, in the
 * "java" data format it sets.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotingTest {

    /**
     * A service the portal does not offer, with a primitive return, used to see what a failed call
     * returns.
     */
    public interface IPing {
        boolean ping();
    }

    @BeforeClass
    public static void portal() throws Exception {
        PortalServer.start();
    }

    @Test
    public void valueObjectsRoundTripInTheJavaFormat() {
        Remoting remoting = new Remoting();
        IAPKHandler apk = (IAPKHandler) remoting.createService(IAPKHandler.class);
        // Version 1 of the app is older than the portal's version 2, so an upgrade to "1.1" is
        // offered; version 2 needs none, and an unknown app gets version 0 and no upgrade.
        AppVersion older = apk.checkApk("zzplayer", 1);
        assertTrue(remoting.isDone());
        assertEquals("java", remoting.getDataFormat());
        assertTrue(older.isNeedUpgrade());
        assertTrue(older.isCanDownload());
        assertEquals(2, older.getVersionCode());
        assertEquals("1.1", older.getVersionName());
        assertEquals("http://media-portal.example/apk/zzplayer-1.1.apk", older.getDownloadUrl());
        assertFalse(apk.checkApk("zzplayer", 2).isNeedUpgrade());
        AppVersion unknown = apk.checkApk("nosuchapp", 1);
        assertFalse(unknown.isNeedUpgrade());
        assertEquals(0, unknown.getVersionCode());

        IADHandler ads = (IADHandler) remoting.createService(IADHandler.class);
        ADConf conf = ads.getADConf("zzplayer");
        assertEquals(4, conf.getAdProvider());
        assertEquals("zzplayer-admob-interstitial", conf.getAdBudizzKey());
        // An unknown app has no ad configuration, yet this null result still leaves isDone true,
        // unlike a failed call.
        assertNull(ads.getADConf("nosuchapp"));
        assertTrue(remoting.isDone());

        // an unset header is sent as JSON null and read back as null
        remoting.setApiVersion(null);
        assertEquals(2, apk.checkApk("zzplayer", 1).getVersionCode());
        assertTrue(remoting.isDone());

        // formats nothing uses have no protocol: a call in one fails before it is sent
        assertNull(ProtocolProxyFactory.createProtocol(Remoting.dataFormatJson));
        // The apk proxy was built while the format was java, yet it now fails in hessian, so the
        // format is read at each call.
        remoting.setDataFormat(Remoting.dataFormatHessian);
        try {
            apk.checkApk("zzplayer", 1);
            throw new AssertionError("called in hessian");
        } catch (RuntimeException e) {
            assertEquals("Not supported data format: hessian", e.getMessage());
        }
    }

    @Test
    public void errorResponseSetsNotDoneAndTheMessage() {
        Remoting remoting = new Remoting();
        IExitSessionHandler exit = (IExitSessionHandler) remoting.createService(IExitSessionHandler.class);
        assertNull(exit.exit());
        assertFalse(remoting.isDone());
        // The error text names the missing interface, and resultToJsonString repeats it with
        // success false.
        assertEquals("No such service: " + IExitSessionHandler.class.getName(), remoting.getLastErrMsg());
        assertEquals("{\"success\":false,\"error\":\"No such service: " + IExitSessionHandler.class.getName()
                + "\"}", remoting.resultToJsonString());

        // a failed call of a primitive method answers its default value
        assertFalse(((IPing) remoting.createService(IPing.class)).ping());
        assertFalse(remoting.isDone());

        // the server not there
        remoting.setServerUrl("http://media-portal.example:1");
        IAPKHandler apk = (IAPKHandler) remoting.createService(IAPKHandler.class);
        assertNull(apk.checkApk("zzplayer", 1));
        assertFalse(remoting.isDone());
        assertTrue(remoting.getLastErrMsg(), remoting.getLastErrMsg().contains("Connection refused"));
    }
}
