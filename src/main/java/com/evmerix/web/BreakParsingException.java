/*
 * A SAXException subtype that adds no fields, constructors or methods.
 */
package com.evmerix.web;

import org.xml.sax.SAXException;

public class BreakParsingException extends SAXException {
}
