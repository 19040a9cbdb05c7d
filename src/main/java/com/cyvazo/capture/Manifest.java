package com.cyvazo.capture;

/**
 * Holds permission name strings as constants.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Full permission name; its prefix is com.cyvazo.reporter, not this class's package.
     */
    public static final String C2D_MESSAGE = "com.cyvazo.reporter.permission.C2D_MESSAGE";
  }
}
