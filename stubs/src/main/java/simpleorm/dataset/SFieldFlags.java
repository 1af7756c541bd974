// Stand-in for the small part of the SimpleORM field flags the module uses: written from the module's calls; not the platform's code.
package simpleorm.dataset;

public enum SFieldFlags {
    SPRIMARY_KEY, SMANDATORY, SDESCRIPTIVE
}
