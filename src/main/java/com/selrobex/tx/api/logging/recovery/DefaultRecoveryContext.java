package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

/**
 * Resources are keyed by id content, not array identity. Each resource has a supplier, redo and
 * undo actions, and optionally its own rollback failure policy.
 */
public final class DefaultRecoveryContext implements RecoveryContext {

    private final RollbackFailurePolicy mDefaultPolicy;

    /**
     * The recoverable resources
     */
    private final ImmutableMap<ByteArray, Supplier<? extends Transactional>> mResources;

    /**
     * The rollback failure policies for resources
     */
    private final ImmutableMap<ByteArray, RollbackFailurePolicy> mRollbackPolicies;

    /**
     * The redo actions for recovering resources
     */
    private final ImmutableMap<ByteArray, RecoveryAction> mRedoActions;

    /**
     * The undo actions for recovering resources
     */
    private final ImmutableMap<ByteArray, RecoveryAction> mUndoActions;

    /**
     * Create a new context with the given resources
     *
     * @param theDefaultPolicy the default rollback failure policy
     * @param theResources the recoverable resources
     * @param theRollbackPolicies the rollback failure policies for the resources
     * @param theRedoActions the redo actions for the resources
     * @param theUndoActions the undo actions for the resources
     */
    private DefaultRecoveryContext(final RollbackFailurePolicy theDefaultPolicy, final Map<ByteArray, Supplier<? extends Transactional>> theResources, final Map<ByteArray, RollbackFailurePolicy> theRollbackPolicies, final Map<ByteArray, RecoveryAction> theRedoActions, final Map<ByteArray, RecoveryAction> theUndoActions) {
        mDefaultPolicy = theDefaultPolicy;
        // The builder maps are copied, so builder changes made after build do not affect this
        // context.
        mResources = ImmutableMap.copyOf(theResources);
        mRollbackPolicies = ImmutableMap.copyOf(theRollbackPolicies);
        mRedoActions = ImmutableMap.copyOf(theRedoActions);
        mUndoActions = ImmutableMap.copyOf(theUndoActions);
    }

    private Transactional get(final byte[] theId) throws RecoveryContextException {
        final Supplier<? extends  Transactional> aSupplier = mResources.get(new ByteArray(theId));

        if (aSupplier == null) {
            throw new RecoveryContextException("Unknown resource with id: " +  new String(theId, Charsets.UTF_8));
        }

        // The supplier is called on every lookup, so whether callers share one resource instance
        // is up to the supplier.
        return aSupplier.get();
    }

    @Override
    public boolean hasResource(final byte[] theId) {
        // Wrapping the id lets the lookup compare array contents.
        return mResources.containsKey(new ByteArray(theId));
    }

    @Override
    public void join(final byte[] theId, final Transaction theTransaction) throws RecoveryContextException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {

        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theTransaction, "Transaction cannot be null");

        try {
            get(theId).join(theTransaction);
        }
        catch (ResourceTransactionException e) {
            // Only resource-specific failures are wrapped. The other declared exceptions pass
            // through unchanged.
            throw new RecoveryContextException("There was a resource specific error while joining the transaction", e);
        }
    }

    @Override
    public Optional<RollbackFailurePolicy> getRollbackPolicyForResource(final byte[] theId) {

        Preconditions.checkNotNull(theId, "Cannot have a null id");

        try { // throws an exception if there is no resource, so check first
            get(theId);
        }
        catch (RecoveryContextException e) {
            return Optional.absent();
        }

        final RollbackFailurePolicy aPolicy = mRollbackPolicies.get(new ByteArray(theId));

        // A resource added without its own policy falls back to the builder's default, which is
        // MustRollback unless it was set.
        return Optional.of(aPolicy == null ? mDefaultPolicy : aPolicy);
    }

    @Override
    public void redo(final byte[] theId, final Iterable<TransactionData> theChanges) throws RecoveryContextException {

        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theChanges, "Cannot have null changes");

        final Transactional aObj = get(theId);

        final RecoveryAction aRedoAction = mRedoActions.get(new ByteArray(theId));

        if (aRedoAction == null) {
            throw new RecoveryContextException("Cannot undo changes, there is no known way to perform the action for the given resource");
        }

        // Changes are applied in the given order. The first failure stops the loop, and changes
        // already applied stay applied.
        for (TransactionData aData : theChanges) {
            try {
                aRedoAction.execute(aObj, aData);
            }
            catch (Throwable e) {
                throw new RecoveryContextException("Failed to redo action", e);
            }
        }

    }

    @Override
    public void undo(final byte[] theId, final Iterable<TransactionData> theChanges) throws RecoveryContextException {

        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theChanges, "Cannot have null changes");

        final Transactional aObj = get(theId);

        final RecoveryAction anUndoAction = mUndoActions.get(new ByteArray(theId));

        if (anUndoAction == null) {
            throw new RecoveryContextException("Cannot undo changes, there is no known way to perform the undo for the given resource");
        }

        // Undo runs over a copy of the changes in reverse order. For example, changes A, B, C are
        // undone as C, B, A.
        for (TransactionData aData : Lists.reverse(Lists.newArrayList(theChanges))) {
            try {
                anUndoAction.execute(aObj, aData);
            }
            catch (Throwable e) {
                throw new RecoveryContextException("Failed to redo action", e);
            }
        }
    }

    /**
     * Create a new builder to create default recovery contexts.
     *
     * @return the builder for a default recovery context
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder class which is keyed by resource identifiers.
     */
    public static class Builder {
        private RollbackFailurePolicy mPolicy = RollbackFailurePolicy.MustRollback;

        private final Map<ByteArray, Supplier<? extends Transactional>> mResources = Maps.newHashMap();
        private final Map<ByteArray, RollbackFailurePolicy> mRollbackPolicies = Maps.newHashMap();
        private final Map<ByteArray, RecoveryAction> mRedoActions = Maps.newHashMap();
        private final Map<ByteArray, RecoveryAction> mUndoActions = Maps.newHashMap();

        public Builder rollbackFailurePolicy(RollbackFailurePolicy theRollbackFailurePolicy) {
            Preconditions.checkNotNull(theRollbackFailurePolicy);

            mPolicy = theRollbackFailurePolicy;

            return this;
        }

        /**
         * adds an individual resource with the given id
         *
         * @param theId the resource id
         * @param theResource the resource
         * @param theRedo the redo action
         * @param theUndo the undo action
         * @return this builder
         */
        public Builder addResource(final byte[] theId, final Supplier<? extends Transactional> theResource, final RecoveryAction theRedo, final RecoveryAction theUndo) {
            // A null policy means the resource uses the context-wide default policy.
            return addResource(theId, theResource, theRedo, theUndo, null);
        }

        /**
         * adds an individual resource with the given id
         *
         * @param theId the resource id
         * @param theResource the resource
         * @param theRedo the redo action
         * @param theUndo the undo action
         * @param thePolicy the rollback failure policy
         * @return this builder
         */
        public Builder addResource(final byte[] theId, final Supplier<? extends Transactional> theResource, final RecoveryAction theRedo, final RecoveryAction theUndo, final RollbackFailurePolicy thePolicy) {

            Preconditions.checkNotNull(theId);
            Preconditions.checkNotNull(theResource);
            Preconditions.checkNotNull(theRedo);
            Preconditions.checkNotNull(theUndo);

            // Adding the same id again replaces the supplier and both actions. A policy from an
            // earlier call is kept when this call passes null.
            final ByteArray aId = new ByteArray(theId);

            mResources.put(aId, theResource);
            mUndoActions.put(aId, theUndo);
            mRedoActions.put(aId, theRedo);

            if (thePolicy != null) {
                mRollbackPolicies.put(aId, thePolicy);
            }

            return this;
        }

        /**
         * Builds the default recovery context
         *
         * @return the default recovery context
         */
        public RecoveryContext build() {
            return new DefaultRecoveryContext(mPolicy, mResources, mRollbackPolicies, mRedoActions, mUndoActions);
        }
    }

    /**
     * Wraps the array without copying it. Changing the array after it is used as a key changes its
     * hash and breaks lookups.
     */
    private static final class ByteArray {
        private final byte[] mArray;

        ByteArray(final byte[] theArray) {
            mArray = theArray;
        }

        @Override
        public boolean equals(final Object theObj) {
            if (theObj == null) {
                return false;
            }

            if (theObj == this) {
                return true;
            }

            if (theObj instanceof ByteArray) {
                return Arrays.equals(mArray, ((ByteArray) theObj).mArray);
            }
            else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(mArray);
        }
    }

    /**
     * Actions used for undoing and redoing a given change
     */
    public static interface RecoveryAction {
        /**
         * May throw ResourceTransactionException. Redo and undo wrap any failure in
         * RecoveryContextException.
         */
        void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException;
    }

    /**
     * A no op action that does nothing.  Use in situations where the redo and/or undo action is absent, this is different than
     * omitting the action, as the action signifies that you intentionally do nothing during the undo and/or redo phases and does
     * not disallow future recovery usage.
     *
     * @return a no-op action
     */
    public static RecoveryAction noOp() {
        // Every call returns the same shared instance.
        return NoOpAction;
    }

    private static final RecoveryAction NoOpAction = new RecoveryAction() {

        public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
            // noop
        }
    };
}
