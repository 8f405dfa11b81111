// Stand-in for the tuner's constants; nothing here uses one by name.
package marimba.castanet.client;

public interface CastanetConstants {
}
