// Stand-in for the small part of SimpleORM's select modes the module uses: written from the module's calls; not the platform's code.
package simpleorm.dataset;

public enum SSelectMode {
    SALL, SDESCRIPTIVE
}
