/*
 * Checked exception with only the implicit no-argument constructor, so it has no message.
 */
package com.dorterix.nanopage.engine.exception;

public class ImageDownloadPathNotDefinedException extends Exception {

}
