/**
 * Treats every type use in this package as non-null unless annotated otherwise.
 */
@NullMarked
package io.moderne.prethink.testing;

import org.jspecify.annotations.NullMarked;
