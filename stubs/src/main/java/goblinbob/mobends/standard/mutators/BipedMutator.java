// Stand-in for Mo' Bends' BipedMutator: only the members this project calls.
package goblinbob.mobends.standard.mutators;

import goblinbob.mobends.core.client.model.ModelPartTransform;

/** Carries a biped's animated data over to its vanilla model parts. */
public class BipedMutator<D, E, M> {
    protected final ModelPartTransform rightArm = new ModelPartTransform();
    protected final ModelPartTransform rightForeArm = new ModelPartTransform();

    public ModelPartTransform getRightArm() {
        return rightArm;
    }

    public ModelPartTransform getRightForeArm() {
        return rightForeArm;
    }
}
