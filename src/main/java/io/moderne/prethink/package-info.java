@NullMarked
package io.moderne.prethink;

import org.jspecify.annotations.NullMarked;
