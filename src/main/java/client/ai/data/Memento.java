/*
 * Records board operations on a stack. undo reverts them newest first, leaving the memento empty
 * for reuse.
 */
package client.ai.data;

import java.util.Stack;

public class Memento {
  private Stack<Operation> stack;

  public Memento() {
    stack = new Stack<>();
  }

  public void addOperation(Operation operation) {
    stack.push(operation);
  }

  public void undo(FastBoard board) {
    // Empty stack and undo all operations in reverse order
    while (!stack.isEmpty()) {
      Operation op = stack.pop();
      op.undoOperation(board);
    }
  }

  @Override
  public String toString() {
    StringBuilder res = new StringBuilder();
    // Stack iteration runs oldest to newest, the reverse of undo order.
    for (Operation operation : stack) {
      res.append(operation).append(",");
    }
    return res.toString();
  }
}
