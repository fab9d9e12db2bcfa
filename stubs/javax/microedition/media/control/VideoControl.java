/*
 * Stand-in for the JSR-135 VideoControl interface, which no served jar holds. AMREditor only casts
 * to it, so it has no members.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
}
