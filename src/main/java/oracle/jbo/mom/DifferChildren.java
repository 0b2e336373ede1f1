/*
 * Compares two keyed collections of children and records, under one owner key, which children were
 * inserted, updated or removed. Lists are first turned into id-keyed maps, so diffChildrenMap
 * walks the edit map for inserts and updates and the original map for removes. The result is filed
 * on the owner's details only when something changed. childChanged decides whether two children
 * under one id differ, and the merge code later prunes the change list through findChange and
 * removeChange before applyDiffChanges replays what remains through a resolver.
 */
package oracle.jbo.mom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jbo.common.NamedObjectImpl;

/**
 * The child changes of one object under one key: inserts, updates and removes, each with the
 * child's id (its name, its index in a list, or its map key).
 */
public class DifferChildren extends DifferBase
{
  /**
   * Operation codes of a Change; the merge code compares them directly, and each change carries
   * exactly one.
   */
  static final int INSERT = 0;
  static final int UPDATE = 1;
  static final int REMOVE = 2;

  /** One child change. */
  static final class Change
  {
    final int op;
    final Object id;
    final Object newValue;
    final Object oldValue;
    final DifferDetails details;

    Change(int op, Object id, Object newValue, Object oldValue, DifferDetails details)
    {
      this.op = op;
      this.id = id;
      this.newValue = newValue;
      this.oldValue = oldValue;
      this.details = details;
    }
  }

  private final List<Change> mChanges = new ArrayList<Change>();

  DifferChildren(DiffMergeable docDef)
  {
    super(docDef);
  }

  List<Change> getChanges()
  {
    return mChanges;
  }

  Change findChange(Object id)
  {
    for (Change c : mChanges)
    {
      // Returns the first change with an equal id, null ids matching each other; ids are unique
      // within one diff because they come from map keys and a removed key is never in the edit
      // map.
      if (c.id == null ? id == null : c.id.equals(id))
        return c;
    }
    return null;
  }

  public static DifferDetails diffChildrenList(DiffMergeable docDef, DiffMergeable owner, String key,
                                               List editChildren, List origChildren, DifferDetails details)
  {
    return diffChildrenMap(docDef, owner, key, toIdMap(editChildren), toIdMap(origChildren), details);
  }

  public static DifferDetails diffChildrenMap(DiffMergeable docDef, DiffMergeable owner, String key,
                                              Map editMap, Map origMap, DifferDetails details)
  {
    DifferChildren dc = new DifferChildren(docDef);
    if (editMap != null)
    {
      for (Object o : editMap.entrySet())
      {
        Map.Entry e = (Map.Entry)o;
        // A key present in the original with a null value still counts as present, so it becomes
        // an update check rather than an insert.
        if (origMap == null || !origMap.containsKey(e.getKey()))
        {
          dc.mChanges.add(new Change(INSERT, e.getKey(), e.getValue(), null, null));
        }
        else
        {
          Object orig = origMap.get(e.getKey());
          Object[] nested = new Object[1];
          if (childChanged(e.getValue(), orig, nested))
            dc.mChanges.add(new Change(UPDATE, e.getKey(), e.getValue(), orig, (DifferDetails)nested[0]));
        }
      }
    }
    if (origMap != null)
    {
      for (Object o : origMap.entrySet())
      {
        Map.Entry e = (Map.Entry)o;
        if (editMap == null || !editMap.containsKey(e.getKey()))
          dc.mChanges.add(new Change(REMOVE, e.getKey(), null, e.getValue(), null));
      }
    }
    // When the two collections match nothing is added, and details may stay null.
    if (!dc.mChanges.isEmpty())
    {
      details = owner.ensureDifferDetails(details);
      details.addChildrenDiff(key, dc);
    }
    return details;
  }

  // Children with a name are identified by it, others by their index.
  private static Map toIdMap(List children)
  {
    if (children == null)
      return null;
    Map map = new LinkedHashMap();
    for (int i = 0; i < children.size(); i++)
    {
      Object c = children.get(i);
      // Example: a list ["a", "b"] edited to ["b"] gives ids 0 and 1, so id 0 becomes an update
      // from "a" to "b" and id 1 a remove; a later child with the same name replaces an earlier
      // one in the map.
      Object id = Integer.valueOf(i);
      if (c instanceof DiffMergeable)
        id = ((DiffMergeable)c).getName();
      else if (c instanceof NamedObjectImpl)
        id = ((NamedObjectImpl)c).getName();
      map.put(id, c);
    }
    return map;
  }

  /** True when the two children differ; the nested details of a mergeable child go to nested[0]. */
  static boolean childChanged(Object e, Object o, Object[] nested)
  {
    if (e instanceof DiffMergeable && o instanceof DiffMergeable)
    {
      // The edit child diffs itself against the original child into fresh details; null or empty
      // details mean the children are the same.
      DifferDetails d = ((DiffMergeable)e).diffObjects((DiffMergeable)e, (DiffMergeable)o, null);
      if (d == null || d.isEmpty())
        return false;
      if (nested != null)
        nested[0] = d;
      return true;
    }
    if (e instanceof List && o instanceof List)
    {
      List el = (List)e;
      List ol = (List)o;
      // Lists and maps are compared element by element without keeping nested details, so a change
      // anywhere inside reports the whole value as changed.
      if (el.size() != ol.size())
        return true;
      for (int i = 0; i < el.size(); i++)
      {
        if (childChanged(el.get(i), ol.get(i), null))
          return true;
      }
      return false;
    }
    if (e instanceof Map && o instanceof Map)
    {
      Map em = (Map)e;
      Map om = (Map)o;
      if (!em.keySet().equals(om.keySet()))
        return true;
      for (Object k : em.keySet())
      {
        if (childChanged(em.get(k), om.get(k), null))
          return true;
      }
      return false;
    }
    return diffValues(e, o);
  }

  /**
   * Applies the changes through the resolver's hooks: removes, then updates, then inserts.
   */
  public void applyDiffChanges(DiffChildrenMerge dm, DiffResolver resolver)
  {
    // Each of the three passes walks the whole list, so every remove reaches the resolver before
    // any update and every update before any insert.
    DiffResolver r = (resolver != null) ? resolver : new DiffResolver();
    for (Change c : mChanges)
    {
      if (c.op == REMOVE)
        r.removeChild(this, dm, c.id);
    }
    for (Change c : mChanges)
    {
      if (c.op == UPDATE)
        r.updateChild(this, dm, c.id, c.newValue, c.oldValue);
    }
    for (Change c : mChanges)
    {
      if (c.op == INSERT)
        r.insertChild(this, dm, c.id, c.newValue);
    }
  }

  void removeChange(Change c)
  {
    // Change does not override equals, so this removes that very instance.
    mChanges.remove(c);
  }
}
