/*
 * Holds one favorite player row as stored by StatsDatabase: a Name key, the last alias seen and a
 * custom alias.
 */
package analytics;

public class FavoritePlayer
{
	String	name;
	String	lastAlias;		// Dernière dénomination. Doit pouvoir être modifiée
	String	customAlias;	// Alias optionnel

	public FavoritePlayer(String name, String lastAlias)
	{
		this.name = name;
		this.lastAlias = lastAlias;
		// The two-argument form stores an empty custom alias rather than null.
		this.customAlias = "";
	}

	public String getLastAlias()
	{
		return lastAlias;
	}

	public String getName()
	{
		return name;
	}

	public FavoritePlayer(String name, String lastAlias, String customAlias)
	{
		this.name = name;
		this.lastAlias = lastAlias;
		this.customAlias = customAlias;
	}
}
