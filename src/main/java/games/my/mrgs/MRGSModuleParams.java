package games.my.mrgs;

/**
 * Base of the params a game hands to a module at the core's start; a module finds its own by class.
 */
public abstract class MRGSModuleParams {
}
