package oracle.jbo.mom.xml;

import java.util.ArrayList;

/**
 * A list of persistable children; it is dirty when one of its elements is.
 */
public class ListForDefPersistable<E> extends ArrayList<E>
{
  public ListForDefPersistable(DefPersistable owner, int initialCapacity)
  {
    super(initialCapacity);
  }

  public boolean isDirty()
  {
    for (E e : this)
    {
      if (e instanceof DefPersistable && ((DefPersistable)e).isDirty())
        return true;
    }
    return false;
  }
}
