package com.fennerix.security;

/** Marks the security classes; its class loader is used to find credential classes. */
public class ISLSecurity {
}
