package com.valrara.manager;

// Name and expected digest of a single shared object file
public class SharedObjectEntry {
  /**
   * digest must be the lowercase hex that digestFile returns, build-date XOR included.
   */
  public String fileName;
  public String digest;

  public SharedObjectEntry(String fileName, String digest) {
    this.fileName = fileName;
    this.digest = digest;
  }
}
