/*
 * Stand-in for the hidden-string decoder: it decodes nothing and hands back what it is given.
 */
package runtime.support.internal.shared.common.base.module.layer.part.piece.unit.block.segment.section.portion.region.zone.area.field.domain.scope.sphere.realm.level.tier.stage.step.phase.grade.rank.order.group.set.batch.bundle.pack.kit.suite.series.chain.link.node.branch.leaf.root.stem.trunk.bough.twig.shoot.bud.seed.kernel.strings;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String s) {
        return s;
    }
}
