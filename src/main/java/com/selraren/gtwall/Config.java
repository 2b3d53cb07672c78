/*
 * Build-wide constants; ClipProvider derives its authority from APPLICATION_ID.
 */
package com.selraren.gtwall;

final class Config {
  static final String API_BASE = "https://www.vendor.example/gt-captcha-api";
  static final String APPLICATION_ID = "com.selraren.gtwall";
  static final boolean DEBUG = false;
  static final String VERSION_NAME = "1.15.47";
  static final int VERSION_CODE = 79;

  private Config() {}
}
