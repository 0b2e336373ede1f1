package oracle.jbo.mom;

/**
 * A definition that contains other definitions (their parent).
 */
public abstract class ContainerDefImpl extends DefinitionObject
{
}
