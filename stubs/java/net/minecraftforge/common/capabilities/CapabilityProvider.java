// Stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityProvider: gathers attached providers via AttachCapabilitiesEvent and asks them in order.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class CapabilityProvider<B extends CapabilityProvider<B>> implements ICapabilityProvider {
    private final List<ICapabilityProvider> providers = new ArrayList<>();

    /** Posts AttachCapabilitiesEvent<Base> (Base = the class directly extending CapabilityProvider, e.g. Entity). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected final void gatherCapabilities() {
        // Forge takes the base class as a constructor argument, while this stub finds it by
        // walking up to the class that directly extends CapabilityProvider.
        Class<?> base = getClass();
        while (base.getSuperclass() != CapabilityProvider.class) base = base.getSuperclass();
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>((Class) base, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        providers.clear();
        providers.addAll(event.getCapabilities().values());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        for (ICapabilityProvider p : providers) {
            LazyOptional<T> ret = p.getCapability(cap, side);
            if (ret != null && ret.isPresent()) return ret;
        }
        return LazyOptional.empty();
    }
}
