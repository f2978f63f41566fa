/*
 * A device that exposes its push registration token.
 */
package com.brasato.bitframe.push;

public interface PushDevice {

    String getRegistrationToken();
}
