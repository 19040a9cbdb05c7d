package com.cyvazo.capture;

/**
 * Holds permission name strings as constants.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Full permission name, kept exactly as written; its prefix is not this class's package.
     */
    public static final String C2D_MESSAGE = "com.cyvazo.reporter.permission.C2D_MESSAGE";
  }
}
