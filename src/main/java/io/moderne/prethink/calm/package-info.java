@NullMarked
package io.moderne.prethink.calm;

import org.jspecify.annotations.NullMarked;
