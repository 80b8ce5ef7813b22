/*
 * Enum with no constants; the lone semicolon ends an empty constant list.
 */
package com.renlenor.otg_verify.Sim;

public enum SmsStatus {
    ;
}
