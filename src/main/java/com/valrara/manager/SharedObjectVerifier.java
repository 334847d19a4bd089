/*
 * Checks native shared-object files against a table of expected digests. The constructor picks the
 * table from the last segment of the native library path, consulting the device ABI lists for the
 * generic lib and lib64 folders, and reads the build date string. verify digests each listed file
 * with SHA-1, XORs the digest with the build date characters and compares the hex result with the
 * table entry. A missing table, missing file, read failure or mismatch makes verify return false.
 */
package com.valrara.manager;

import android.os.Build;

import com.valrara.desktop.demo.R;
import com.valrara.manager.logging.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

public class SharedObjectVerifier {
  private static final String LOG_TAG = "DisplayLinkManager-Resources";
  private static final String SHARED_OBJECT_VERIFIER_LOG_TAG = "DisplayLinkManager-SharedObjectVerifier";

  private LibraryLocator locator;
  /**
   * Null when the library folder is not recognized; verify then fails at once without touching any
   * file.
   */
  private SharedObjectEntry entries[];
  private String buildDate;
  private String libDir;

  public SharedObjectVerifier(LibraryLocator locator) {
    this.locator = locator;

    String nativeLibraryDir = this.locator.getLibraryDir();
    // Keeps the text after the last slash, e.g. a path ending /lib/arm64 gives arm64.
    String manifestFolder = nativeLibraryDir.substring(nativeLibraryDir.lastIndexOf('/') + 1, nativeLibraryDir.length());

    if (manifestFolder.equals("arm")) {
      entries = SharedObjectTable.primaryLibraryHashes;
    } else if (manifestFolder.equals("arm64")) {
      entries = SharedObjectTable.secondaryLibraryHashes;
    } else if (manifestFolder.equals("x86")) {
      entries = SharedObjectTable.tertiaryLibraryHashes;
    } else if (manifestFolder.equals("x86_64")) {
      entries = SharedObjectTable.emptyLibraryHashes;
    } else if (manifestFolder.equals("lib")) {
      /* Device might use generic lib folder.  Use Build.SUPPORTED_32_BIT_ABIS
       * to detect if we have x86 hardware. */
      if (Arrays.asList(Build.SUPPORTED_32_BIT_ABIS).contains("x86")) {
        entries = SharedObjectTable.tertiaryLibraryHashes;
      } else {
        entries = SharedObjectTable.primaryLibraryHashes;
      }
    } else if (manifestFolder.equals("lib64")) {
      /* Device might use generic lib64 folder.  Use Build.SUPPORTED_64_BIT_ABIS
       * to detect if we have x86 hardware. */
      if (Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("x86_64")) {
        entries = SharedObjectTable.emptyLibraryHashes;
      } else {
        entries = SharedObjectTable.secondaryLibraryHashes;
      }
    } else {
      LogFacade.error(LOG_TAG, "Unsupported library folder: " + manifestFolder);
      LogFacade.error(LOG_TAG, "Build.SUPPORTED_ABIS: " + Arrays.toString(Build.SUPPORTED_ABIS));
      // An unknown folder leaves no table, so every later verify call returns false.
      entries = null;
    }

    // This string is the XOR key applied to every digest in digestFile.
    buildDate = this.locator.context.getString(R.string.build_date);
    libDir = this.locator.getLibraryDir();
  }

  private String digestFile(File filePath) {
    // Stays null when any step throws, and verify treats null as a failed match.
    String hashStr = null;
    try {
      MessageDigest md = MessageDigest.getInstance("sha1");

      // Read the file in chunks to limit memory use
      final int BUFSIZE = 64 * 1024;
      DigestInputStream is = new DigestInputStream(new FileInputStream(filePath), md);
      // The read loop below has an empty body because DigestInputStream updates md as bytes pass;
      // only reaching end of file matters.
      byte[] rawBuf = new byte[BUFSIZE];
      while (is.read(rawBuf) != -1) ;
      is.close();

      byte[] rawHash = md.digest();
      LogFacade.debug(SHARED_OBJECT_VERIFIER_LOG_TAG, "Raw digest = " + toHex(rawHash));

      // XOR the digest with the build date string
      for (int i = 0, len = Math.min(rawHash.length, buildDate.length()); i < len; i++) {
        // Only the first min(20, date length) bytes change, since a SHA-1 digest is 20 bytes; the
        // byte cast keeps the low 8 bits, e.g. 0x3a XOR '2' (0x32) gives 0x08.
        rawHash[i] = (byte) (rawHash[i] ^ buildDate.charAt(i));
      }
      hashStr = toHex(rawHash);
      LogFacade.debug(SHARED_OBJECT_VERIFIER_LOG_TAG, "Final digest = " + hashStr);

    }
    catch (Exception e) {
      final String message = "Load failed [3]";
      LogFacade.error(SHARED_OBJECT_VERIFIER_LOG_TAG, message);
      LogFacade.debug(SHARED_OBJECT_VERIFIER_LOG_TAG, "Caught exception while digesting file: " + e);
    }
    return hashStr;
  }

  private static String toHex(byte[] bytes) {
    StringBuilder retBuf = new StringBuilder(bytes.length * 2);

    for (byte b : bytes) {
      // Masking drops sign extension so negative bytes print as two hex digits, e.g. -1 gives ff.
      int val = b & 0xff;
      String hex = String.format("%02x", val);
      retBuf.append(hex);
    }

    return retBuf.toString();
  }

  /**
   * Returns true only if the table exists and each listed file exists and matches; it stops at the
   * first failure, and an empty table passes.
   */
  public boolean verify() {

    if (entries != null) {
      for (SharedObjectEntry entry : entries) {
        final File file = new File(libDir, entry.fileName);

        if (!file.exists()) {
          final String message = "Load failed [1]";
          LogFacade.error(SHARED_OBJECT_VERIFIER_LOG_TAG, message);
          LogFacade.debug(SHARED_OBJECT_VERIFIER_LOG_TAG,
                  "Can't find " + entry.fileName + " in " + libDir);

          return false;
        }

        LogFacade.debug(SHARED_OBJECT_VERIFIER_LOG_TAG,
                "Verifying " + file.getName() + " length " + file.length());
        String expectedDigest = entry.digest;
        String actualDigest = digestFile(file);

        // Comparison is exact string equality on the lowercase hex from toHex, so table digests
        // must be lowercase too.
        if (actualDigest == null || !actualDigest.equals(expectedDigest)) {
          final String message = "Load failed [2]";
          LogFacade.error(SHARED_OBJECT_VERIFIER_LOG_TAG, message);
          LogFacade.debug(SHARED_OBJECT_VERIFIER_LOG_TAG,
                  entry.fileName + " failed verification");
          LogFacade.debug(SHARED_OBJECT_VERIFIER_LOG_TAG, "expected digest = " + expectedDigest);
          LogFacade.debug(SHARED_OBJECT_VERIFIER_LOG_TAG, "actual digest = " + actualDigest);

          return false;
        }
      }
    } else {
      final String message = "Load failed [0]";
      LogFacade.error(SHARED_OBJECT_VERIFIER_LOG_TAG, message);
      LogFacade.debug(SHARED_OBJECT_VERIFIER_LOG_TAG, "Could not verify shared objects");

      return false;
    }

    LogFacade.debug(SHARED_OBJECT_VERIFIER_LOG_TAG, "All shared objects passed verification");

    return true;
  }
}
