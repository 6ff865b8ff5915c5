/*
 * Checked exception carrying no message or extra fields of its own.
 */
package com.LanriTra.Tools;

public class DbRequestException extends Exception {
}
