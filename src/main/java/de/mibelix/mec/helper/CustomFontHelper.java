/*
 * Declares an empty helper class with no fields or methods.
 */
package de.mibelix.mec.helper;

public class CustomFontHelper {
}
