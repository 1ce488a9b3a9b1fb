/*
 * A callback that takes one argument and returns nothing.
 */
package games.my.mrgs.utils.optional;

public interface Consumer<T> {
  void accept(T t);
}
