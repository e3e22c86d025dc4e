/**
 * Treats every unannotated type use in this package as non-null.
 */
@NullMarked
package io.moderne.prethink.ai;

import org.jspecify.annotations.NullMarked;
