/*
 * Declares an empty public class with no fields or methods.
 */
package com.raldefen.apps.inputstickutility;

public class FirmwareData {

}
