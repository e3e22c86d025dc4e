@NullMarked
package io.moderne.prethink.testing.coverage;

import org.jspecify.annotations.NullMarked;
