/*
 * Declares an empty class with no fields or methods.
 */
package com.renlenor.otg_verify.SupportingFiles;

public class TelephonyInfo {
}
