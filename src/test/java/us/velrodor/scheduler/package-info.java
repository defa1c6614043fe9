/** The app's tests draw with real text metrics, so a control that a layout pushes out of its window is seen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package us.velrodor.scheduler;

import org.robolectric.annotation.GraphicsMode;
