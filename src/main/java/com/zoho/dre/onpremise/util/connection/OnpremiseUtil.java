/*
 * Gives access to the host program's OnPremiseInterface, located once through ServiceLoader when
 * the class initializes, plus shortcuts for the current user's zuid and a new DREUDSBean on each
 * call. With no registered implementation, initialization throws, and later uses of the class fail
 * with NoClassDefFoundError.
 */
package com.zoho.dre.onpremise.util.connection;

import com.zoho.dre.onpremise.connection.uds.DREUDSBean;
import com.zoho.dre.onpremise.opinterface.OnPremiseInterface;

import java.util.ServiceLoader;

public class OnpremiseUtil {

    /** The host program names its implementation in META-INF/services. */
    private static final OnPremiseInterface INSTANCE = ServiceLoader.load(OnPremiseInterface.class, OnpremiseUtil.class.getClassLoader()).findFirst()
            .orElseThrow(() -> new IllegalStateException("No OnPremiseInterface implementation is registered"));

    public static OnPremiseInterface getInstance() {
        return INSTANCE;
    }

    public static Long getOnpremiseCurrentUserZuId() throws Exception {
        return INSTANCE.getOnpremiseCurrentUserZuId();
    }

    public static DREUDSBean getDREUDSBean() {
        return new DREUDSBean();
    }
}
