/*
 * A push recipient: its devices and a country string.
 */
package com.brasato.bitframe.push;

import java.util.Collection;

public interface PushUser {

    Collection<PushDevice> getDevices();

    String getCountry();
}
