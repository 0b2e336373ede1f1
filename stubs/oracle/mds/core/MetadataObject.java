/*
 * Holds a reference, a replaceable document and a part list that is never null.
 */
package oracle.mds.core;

import java.util.ArrayList;
import java.util.List;

import oracle.mds.mopart.MOPart;

import org.w3c.dom.Document;

/**
 * Stand-in for the metadata repository's metadata object: a named XML document and its parts.
 */
public class MetadataObject
{
  private final MOReference mReference;
  private Document mDocument;
  private final List<MOPart> mParts;

  public MetadataObject(MOReference reference, Document document, List<MOPart> parts)
  {
    mReference = reference;
    mDocument = document;
    mParts = (parts != null) ? parts : new ArrayList<MOPart>();
  }

  public MOReference getReference()
  {
    return mReference;
  }

  public List<MOPart> getParts()
  {
    return mParts;
  }

  public Document getDocument()
  {
    return mDocument;
  }

  public void setDocument(Document document)
  {
    mDocument = document;
  }
}
