/*
 * A plain checked exception that carries an optional message and no extra state.
 */
package unnamed;

public class ConfigException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigException()
    {
        super();
    }
    public ConfigException(String message)
    {
        super(message);
    }
}
