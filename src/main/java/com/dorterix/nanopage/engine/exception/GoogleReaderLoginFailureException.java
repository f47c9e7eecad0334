/*
 * Checked IOException subtype that adds no fields, constructors or methods.
 */
package com.dorterix.nanopage.engine.exception;

import java.io.IOException;

public class GoogleReaderLoginFailureException extends IOException {

}
