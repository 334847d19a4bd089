/*
 * Empty final constants type that defines no members.
 */
package com.valrara.manager.usb;

public final class UsbConstants {
}
