/*
 * Declares an empty public final class with no members.
 */
package com.dalsanix.autodj;

public final class ExportFilesPlugin$$ExternalSyntheticBackport0 {}
