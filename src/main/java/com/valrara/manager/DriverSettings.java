/*
 * Empty final settings type with no members, passed around as a plain value.
 */
package com.valrara.manager;

public final class DriverSettings {
}
