/*
 * Keeps one shared HAVi scene and its key dispatcher in static fields, and releases both together.
 */
package unnamed;

import java.awt.Color;

import org.havi.ui.HScene;

public class SceneManager
{
  private static HScene scene = null;
  
  private static KeyDispatcher keyListener;
  
  private final static Color transparent = new Color(0,0,0,0);

  public static void releaseScene()
  {
    // Repeat calls return here, because the first call sets scene to null.
    if(scene == null) return;
    
    scene.removeKeyListener(keyListener);
    keyListener = null;
    
    scene.setVisible(false);
    scene.dispose();
    scene = null;
  }

}
