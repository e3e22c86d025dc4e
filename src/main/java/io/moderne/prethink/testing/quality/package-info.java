@NullMarked
package io.moderne.prethink.testing.quality;

import org.jspecify.annotations.NullMarked;
