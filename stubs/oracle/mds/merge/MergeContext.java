/*
 * Carries one merge's initial, to-merge and target metadata objects together with their reference.
 */
package oracle.mds.merge;

import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataObject;

/**
 * Stand-in for the metadata repository's merge context: the three versions of one document.
 */
public class MergeContext
{
  private final MetadataObject mInitialMO;
  private final MetadataObject mMOToMerge;
  private final MetadataObject mTargetMO;
  private final MOReference mReference;

  public MergeContext(MetadataObject initialMO, MetadataObject moToMerge, MetadataObject targetMO,
                      MOReference reference)
  {
    mInitialMO = initialMO;
    mMOToMerge = moToMerge;
    mTargetMO = targetMO;
    mReference = reference;
  }

  public MetadataObject getInitialMO()
  {
    return mInitialMO;
  }

  public MetadataObject getMOToMerge()
  {
    return mMOToMerge;
  }

  public MetadataObject getTargetMO()
  {
    return mTargetMO;
  }

  public MOReference getMOReference()
  {
    return mReference;
  }
}
