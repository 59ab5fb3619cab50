/*
 * Holds a player and a start/end selection range, then hands both to the player's native input
 * selection when a() runs.
 */
package com.unity3d.player;

final class InputSelectionTask
  extends UnityPlayer.f
{
  final UnityPlayer player;
  final int start;
  final int end;

  InputSelectionTask(UnityPlayer player, int start, int end)
  {
    // The inner superclass needs an enclosing player, so this qualified super call binds it to the
    // given instance.
    player.super((byte)0);
    this.player = player;
    this.start = start;
    this.end = end;
  }

  @Override
  public final void a()
  {
    this.player.nativeSetInputSelection(this.start, this.end);
  }
}
