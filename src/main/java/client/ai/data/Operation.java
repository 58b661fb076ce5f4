/*
 * One reversible board change; undoOperation reverts it on the given board.
 */
package client.ai.data;

public interface Operation {
  public void undoOperation(FastBoard board);
}
