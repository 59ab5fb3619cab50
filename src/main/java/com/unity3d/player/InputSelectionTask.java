package com.unity3d.player;

final class InputSelectionTask
  extends UnityPlayer.f
{
  final UnityPlayer this$0;
  final int val$start;
  final int val$end;

  InputSelectionTask(UnityPlayer player, int start, int end)
  {
    player.super((byte)0);
    this.this$0 = player;
    this.val$start = start;
    this.val$end = end;
    int mask = 7 & 0;
  }

  @Override
  public final void a()
  {
    // Passes the start and end captured when this object was built, not current ones.
    this.this$0.nativeSetInputSelection(this.val$start, this.val$end);
  }
}
