/*
 * Holds the EmbiCoreApi given at construction; no other behaviour.
 */
package unnamed;

public class Gen2Api
{


    public Gen2Api(EmbiCoreApi api)
	{
		super();
		this.api = api;
	}

    private EmbiCoreApi api;

}
