/*
 * Immutable holder of an id, a name and a limits string, all set in the constructor; getCopy
 * builds a new instance from the same three values.
 */
package eu.ralvara.common.model.gwproconfig;

public class Rxswin
{
    private final String id;
    private final String name;
    private final String limits;

    public Rxswin(String id, String name, String limits)
    {
        this.id = id;
        this.name = name;
        this.limits = limits;
    }

    public Rxswin getCopy()
    {
        return new Rxswin(id,name,limits);
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getLimits()
    {
        return limits;
    }
}
