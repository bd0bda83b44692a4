/*
 * Lets an AnimationDrawable be started from a queued Runnable instead of at once; run starts it,
 * and the TabMain reference is only stored.
 */
package valmefen.storybaby.activity;

import android.graphics.drawable.AnimationDrawable;

class AnimationStarter
  implements Runnable
{
  private final AnimationDrawable animation;
  final TabMain owner;
  
  AnimationStarter(TabMain tabMain, AnimationDrawable animationDrawable)
  {
    this.owner = tabMain;
    this.animation = animationDrawable;
  }
  
  @Override
  public void run()
  {
    this.animation.start();
  }
}
