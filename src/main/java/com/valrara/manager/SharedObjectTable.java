/*
 * Four fixed tables of SharedObjectEntry pairs, each pairing a shared object file name with a hash
 * string.
 */
package com.valrara.manager;

/**
 * Expected hashes of the shared object files in the library packages,
 * one table per known set of libraries.
 */
public final class SharedObjectTable {

    /**
     * Each table lists the same two file names in the same order, libDisplayLinkManager.so then
     * libAndroidDLM.so, so an index means the same library in every table; only the hash strings
     * differ between tables.
     */
    public static final SharedObjectEntry primaryLibraryHashes[] = {
        new SharedObjectEntry("libDisplayLinkManager.so", "5db6c4185346fd7b27ef5338c285c62d319dc43c"),
        new SharedObjectEntry("libAndroidDLM.so", "d6e7223cc9d5249d1d0c33eee89640652804c9a2")
    };

    public static final SharedObjectEntry secondaryLibraryHashes[] = {
        new SharedObjectEntry("libDisplayLinkManager.so", "5122c1e8beaec30ea755dd667773edd16701a121"),
        new SharedObjectEntry("libAndroidDLM.so", "d8c295735e58ca0adbb8f9e9ed1ae386866afb62")
    };

    public static final SharedObjectEntry tertiaryLibraryHashes[] = {
        new SharedObjectEntry("libDisplayLinkManager.so", "9c561b870e38b0fb40b2a709d270ff848d2db8ad"),
        new SharedObjectEntry("libAndroidDLM.so", "84478a75fc6b216399e93aff4ba81c1df6c2c43d")
    };

    /**
     * Same two names as the other tables, but with empty strings in place of the hash values.
     */
    public static final SharedObjectEntry emptyLibraryHashes[] = {
        new SharedObjectEntry("libDisplayLinkManager.so", ""),
        new SharedObjectEntry("libAndroidDLM.so", "")
    };
}
