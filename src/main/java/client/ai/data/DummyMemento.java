/*
 * Memento that records nothing, so undo leaves the board unchanged.
 */
package client.ai.data;

public class DummyMemento extends Memento {

  @Override
  public void addOperation(Operation operation) {
  }

  @Override
  public void undo(FastBoard board) {
  }

}
