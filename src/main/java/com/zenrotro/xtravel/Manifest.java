/*
 * Declares a permission name string as a compile-time constant.
 */
package com.zenrotro.xtravel;

public final class Manifest {
  public static final class permission {
    public static final String xtravel="getui.permission.GetuiService.com.zenrotro.xtravel";
  }
}
