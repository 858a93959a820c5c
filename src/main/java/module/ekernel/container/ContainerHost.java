package module.ekernel.container;

/**
 * What hosts the root screen container: the MIDlet (AppContainer).
 */
public interface ContainerHost {
}
