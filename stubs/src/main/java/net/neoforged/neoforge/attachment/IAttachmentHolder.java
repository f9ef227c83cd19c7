// Stand-in for NeoForge's IAttachmentHolder: only the members this project calls.
package net.neoforged.neoforge.attachment;

/** Marks what can carry data attachments (entities, levels); each holder keeps its own values. */
public interface IAttachmentHolder {
}
