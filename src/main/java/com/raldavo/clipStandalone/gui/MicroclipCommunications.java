/*
 * Declares an empty class with no fields or methods.
 */
package com.raldavo.clipStandalone.gui;

public class MicroclipCommunications {
}
