package oracle.jbo.mom;

/**
 * A definition that personalizes a static (design-time) definition.
 */
public interface PersonalizableDef
{
  int APPLY_PERS_DEFAULT = -1;

  DefinitionObject findStaticDefinitionObject(String fullName);

  void applyPersonalization(int applyFlags, Object target);

  void applyPersonalization(Object target);

  String getBasePackage();

  DefinitionObject getStaticDef();
}
